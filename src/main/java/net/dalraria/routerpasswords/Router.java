/*
 * Plain holder for one row of the routers table with public fields. The constructor takes values
 * in a different order from the field declarations, and callers fill it by column position.
 */
package net.dalraria.routerpasswords;

public class Router
{
	public Router(String brand, String model, String protocol, String username, String password, String extra, int id, String custom)
	{
		this.brand = brand;
		this.model = model;
		this.protocol = protocol;
		this.username = username;
		this.password = password;
		this.extra = extra;
		this.id = id;
		this.custom = custom;
	}
	
	public int id;
	public String brand;
	public String model;
	public String username;
	public String password;
	public String extra;
	public String protocol;
	public boolean match = true;
	public String custom;
}
