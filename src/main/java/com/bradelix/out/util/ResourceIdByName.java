/*
 * Finds an Android resource id by reflection on the app's generated R class and returns 0 when the
 * class, type or field is missing.
 */
package com.bradelix.out.util;

public class ResourceIdByName {



	@SuppressWarnings("unchecked" )
	public static int getResourseIdByName(String packageName,String className, String name)
	{
		int id = 0 ;
		Class  r = null ;
		Class[]   classes = null ;
		try {
			classes = Class.forName(packageName+ ".R" ).getClasses();
		} catch (ClassNotFoundException e) {

			e.printStackTrace();
			return id;
		}
		
		 // Nested class names look like pkg.R$layout; the part after "$" is compared with
		 // className, so "layout" selects R$layout.
		 for  ( int  i =0 ;i<classes.length;i++)
		 {
			String cpName = classes[i].getName();
			String[] kl = cpName.split("\\$");
			String key =kl[1];
			if(key.equals(className))
			{
				r = classes[i];
				break;
			}
		}
		try {
			
			if (r!=null)
			{
				// The field is static, so the object passed to getInt is ignored.
				id=r.getField(name).getInt(r);
			}
		} catch (IllegalArgumentException e) {
			
			e.printStackTrace();
		} catch (SecurityException e) {
			
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
		
			e.printStackTrace();
		}
		
		
		return id;
		}
	
	

}
