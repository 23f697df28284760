/*
 * Holds a city and zip, and marks each setter with the column it takes, for use as a Customer's
 * nested address.
 */
package net.cynotix;

public class Address {
	private String city;
	private String zip;

	public String getCity() { return city; }
	@CynoTix(column="city")
	public void setCity(String city) { this.city = city; }

	public String getZip() { return zip; }
	@CynoTix(column="zip")
	public void setZip(String zip) { this.zip = zip; }
}
