package com.jaltatia.clientplatform;

public final class R
{
	private R() { }
}
