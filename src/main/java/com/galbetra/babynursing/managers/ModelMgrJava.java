/*
 * Empty class with no members, state or behavior.
 */
package com.galbetra.babynursing.managers;

public class ModelMgrJava {
}
