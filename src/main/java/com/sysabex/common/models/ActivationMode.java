/*
 * Three activation modes; PackageInfo starts out with Slider selected.
 */
package com.sysabex.common.models;

public enum ActivationMode {
	Slider, 
	Shake, 
	Manually
}
