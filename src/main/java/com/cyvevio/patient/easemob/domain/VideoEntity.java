/*
 * Plain mutable record describing one video file and its metadata.
 */
package com.cyvevio.patient.easemob.domain;

public class VideoEntity {
	public int ID ; //  id
	public String title ;
	public int size ; //大小
	public int duration ; //时长
	public String filePath;
}
