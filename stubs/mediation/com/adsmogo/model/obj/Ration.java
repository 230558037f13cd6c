/*
 * Stand-in for the ad-mediation SDK (package com.adsmogo, not ours) that loads HaoBaiAdapter as a
 * plug-in: only the members the adapter uses. In an app the mediation SDK supplies this class.
 */
package com.adsmogo.model.obj;

public class Ration {
	public String key;
}
