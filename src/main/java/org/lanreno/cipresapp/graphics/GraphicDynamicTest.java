/*
 * JUnit 3 test case: the runner finds each public void method whose name starts with test by
 * reflection and runs it on a fresh instance, with no setUp or tearDown declared here.
 */
package org.lanreno.cipresapp.graphics;

import junit.framework.TestCase;

/**
 *	JUnit Test case for GraphicDynamic
 */

public class GraphicDynamicTest extends TestCase
{

	public void testMinOutOfScale()
	{
	}

	public void testMaxOutOfScale()
	{
	}

	public void testMinAndMaxOutOfScale()
	{
	}

	public void testMinAndMaxInOfScale()
	{
	}

	public void testScaleOK()
	{
	}

	public void testScaleNotOK()
	{
	}

	public void testMinAndMax()
	{
	}


	public void testMinAndMaxEquals()
	{
	}
	
	public void testMethodAddMoreInstances()
	{
	}
	
	public void testMethodAddMoreNullValue()
	{
	}

}
