/*
 * Stand-in for the constants interface of the Honeywell imaging manager SDK, which no registry
 * serves. DolphinCamera implements it and uses none of its constants, so it holds none.
 */
package com.honeywell.imagingmanager;

public interface ImageConst
{
}
