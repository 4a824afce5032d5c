/*
 * Holds the two integer codes for the travel direction between city and driving school.
 */
package com.pridatra.ibus.line;

public class Destination
{
	public static final int CityToDrivingSchool = 0;

	public static final int DrivingSchoolToCity = 1;

}
