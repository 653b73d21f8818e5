/*
 * Interface declaring one method, exit(), with no arguments or result.
 */
package com.cyvevio.patient.ui;

public interface Option {
	
	void exit();
}
