/*
 * Hooks that ServletWrapper calls around the wrapped servlet; only the first processor that
 * accepts a request gets the pre and post calls.
 */
package com.evdaro.servletwrapper;

import javax.servlet.ServletRequest;

public interface RequestProcessor
{
	public boolean shouldProcessRequest( ServletRequest request ) throws Exception;
	public void preProcessRequest( ServletRequest request ) throws Exception;
	public void postProcessRequest( ServletRequest request ) throws Exception;
}
