/*
 * Declares an empty class with no fields or methods.
 */
package com.syvolor.odin.lua;

public class OdinLua 
{
}
