/*
 * Static wrapper over the same named preference file that BaseActivity uses. redSetting must be
 * called with a context before any other method, because it fills the static preferences and
 * editor. put writes one typed value and commits it at once. The remaining methods map the fields
 * of user, city, login, registration and account data to fixed keys, with a default when a key is
 * absent.
 */
package com.cyvevio.patient.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.madeapps.android.library.movingdoctor.entity.City;
import cn.madeapps.android.library.movingdoctor.entity.RegInfo;
import cn.madeapps.android.library.movingdoctor.entity.User;

/**
 * 参数设置工具
 *
 */
public class Settings {

	private Context context = null;
	
	/**
	 * BaseActivity opens this same name, so both read the same stored values. Changing the name
	 * would leave earlier data in the old file.
	 */
	public static final String preferencesName = "MOVINGPATIENT";
	
	private static SharedPreferences preferences = null;
	private static SharedPreferences.Editor editor = null;
	
	
	private Settings settings = null;
	
	private Settings(){
		
	}
	
	public static void redSetting(Context context){
		preferences = context.getSharedPreferences(Settings.preferencesName,Context.MODE_PRIVATE);
		editor = preferences.edit();
	}
	
	/**
	 * Uses the same dispatch as BaseActivity.putPre: values of unsupported types write nothing,
	 * but commit still runs.
	 */
	public static void put(String key, Object value){
		if (value instanceof String) {
			editor.putString(key, String.valueOf(value));
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, Boolean.valueOf(value.toString()));
		} else if (value instanceof Float) {
			editor.putFloat(key, Float.valueOf(value.toString()));
		} else if (value instanceof Integer) {
			editor.putInt(key, Integer.valueOf(value.toString()));
		} else if (value instanceof Long) {
			editor.putLong(key, Long.valueOf(value.toString()));
		}
		editor.commit();
	}
	
	public static User getUser(){
		User user = new User();
		user.setUid(preferences.getInt("uid", 0));
		user.setMobile(preferences.getString("mobile", ""));
		user.setToken(preferences.getString("token", ""));
		user.setRealname(preferences.getString("realname", ""));
		// Returns -1 for sex when it was never stored, so an unset value cannot be confused with a
		// stored one.
		user.setSex(preferences.getInt("sex", -1));
		user.setHeadUrl(preferences.getString("headUrl", ""));
		return user;
	}
	
	/**
	 * Each put commits on its own, so storing a user takes six separate synchronous writes.
	 */
	public static void setUser(User user){
		put("token",user.getToken());
		put("headUrl",user.getHeadUrl());
		put("mobile",user.getMobile());
		put("realname",user.getRealname());
		put("sex",user.getSex());
		put("uid",user.getUid());
	}
	
	public static City getCity(){
		City city = new City();
		city.setCityName(preferences.getString("choose_city", ""));
		city.setCityID(preferences.getInt("choose_city_id", 0));
		return city;
	}
	
	public static void setCity(City city){
		put("choose_city", city.getCityName());
		put("choose_city_id", city.getCityID());
	}
	
	/**
	 * The "password" key used here is separate from the "pwd" key used by setPassword and
	 * getPassword; writing one does not change the other.
	 */
	public static void setPwd(String password) {
		put("password", password);
	}
	
	public static String getPwd(){
		return preferences.getString("password", "");
	}
	
	/**
	 * Writes the same "login" key that BaseActivity.showExit sets to false when a session expires.
	 */
	public static void setLogin(boolean flag){
		put("login", flag);
	}
	
	public static boolean getLogin(){
		return preferences.getBoolean("login", false);
	}
	
	public static RegInfo getRegInfo(){
		RegInfo regInfo = new RegInfo();
		regInfo.setAcount(preferences.getString("reg_acount", ""));
		regInfo.setPassword(preferences.getString("reg_password", ""));
		regInfo.setRePassword(preferences.getString("reg_repassword", ""));
		return regInfo;
	}
	
	public static void setRegInfo(RegInfo regInfo){
		put("reg_acount", regInfo.getAcount());
		put("reg_password", regInfo.getPassword());
		put("reg_repassword", regInfo.getRePassword());
	}
	
	/**
	 * Empty strings are written rather than the keys being removed, so getRegInfo returns "" in
	 * both cases.
	 */
	public static void clearRegInfo(){
		put("reg_acount", "");
		put("reg_password", "");
		put("reg_repassword", "");
	}
	
	public static void setAccount(String account) {
		put("account", account);
	}
	
	public static String getAccount(){
		return preferences.getString("account", "");
	}
	
	public static void setPassword(String pwd) {
		put("pwd", pwd);
	}
	
	public static String getPassword(){
		return preferences.getString("pwd", "");
	}
}
