/*
 * Stand-in for com.easemob.chat.EMGroup of the Easemob chat SDK 2.x (not served on any public
 * registry): a chat group of the in-process chat service.
 */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EMGroup {

	private final String groupId;
	private final String groupName;
	private final String owner;
	private final List<String> members;

	EMGroup(String groupId, String groupName, String owner, List<String> members) {
		this.groupId = groupId;
		this.groupName = groupName;
		this.owner = owner;
		this.members = Collections.unmodifiableList(new ArrayList<String>(members));
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	String getOwner() {
		return owner;
	}

	boolean hasMember(String user) {
		return user != null && members.contains(user);
	}

	@Override
	public String toString() {
		return groupName;
	}
}
