/*
 * Single-method callback that receives a result code, type string and two objects.
 */
package com.teltavik.common;

public interface ResponseCallback {
	public void onResponse(int result, String retType, Object retObject,Object paramObject);
}
