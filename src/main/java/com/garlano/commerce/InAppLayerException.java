/*
 * Checked exception that the layer's start and purchase calls declare.
 */
package com.garlano.commerce;

public class InAppLayerException extends Exception
{
}
