/*
 * Guard checks that throw a plain RuntimeException with the given message when they fail; notBlank
 * also rejects strings made only of whitespace.
 */
package com.ixvovik.vcore.runtime.util;

public class AssertUtils {
	
	public static void notNull(Object value,String errorMsg){
		if(value==null){
			throw new RuntimeException(errorMsg);
		}
	}
	
	public static void notBlank(String value,String errorMsg){
		if(value==null||value.trim().isEmpty()){
			throw new RuntimeException(errorMsg);
		}
	}

	public static void isTrue(boolean value, String errorMsg) {
		if(!value){
			throw new RuntimeException(errorMsg);
		}
		
	}

}
