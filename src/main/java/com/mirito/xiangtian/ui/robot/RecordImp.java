/*
 * Declares recorder calls: ready, start, stop, amplitude, file name, old-file deletion.
 */
package com.mirito.xiangtian.ui.robot;

public interface RecordImp {

	public void ready();

	public void start();

	public void stop();

	public double getAmplitude();
	
	public String getAudioFileName();
	
	public void deleteOldFile();

}
