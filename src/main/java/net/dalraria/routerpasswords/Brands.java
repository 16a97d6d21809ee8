/*
 * Holds a brand name and a public list of Router entries for it.
 */
package net.dalraria.routerpasswords;

import java.util.ArrayList;

public class Brands
{
	public ArrayList<Router> routers;
	private String name;
	
	public Brands(String name)
	{
		this.name = name;
	}
	
}
