/*
 * Stand-in for com.easemob.chat.EMGroupManager of the Easemob chat SDK 2.x (not served on any
 * public registry). Part of the in-process chat service (see EMChatManager): it holds the
 * service's groups (made by EMPeer.createGroup) and, locally, the groups of the logged-in user as
 * last fetched with getGroupsFromServer.
 */
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMGroupManager {

	private static final EMGroupManager instance = new EMGroupManager();

	/** The service's groups, by id. */
	private final Map<String, EMGroup> serviceGroups = new LinkedHashMap<String, EMGroup>();
	/** The logged-in user's groups as known locally. */
	private final List<EMGroup> localGroups = new ArrayList<EMGroup>();
	private final List<GroupChangeListener> listeners = new ArrayList<GroupChangeListener>();

	private EMGroupManager() {
	}

	public static EMGroupManager getInstance() {
		return instance;
	}

	/** The logged-in user's groups known locally (a copy; empty before getGroupsFromServer). */
	public synchronized List<EMGroup> getAllGroups() {
		return new ArrayList<EMGroup>(localGroups);
	}

	/** Fetches the logged-in user's groups from the service into the local list and returns them. */
	public List<EMGroup> getGroupsFromServer() throws EaseMobException {
		String user = EMChatManager.getInstance().getCurrentUser();
		if (user == null) {
			throw new EaseMobException(EMChatManager.ERROR_NOT_LOGGED_IN, "not logged in");
		}
		synchronized (this) {
			localGroups.clear();
			for (EMGroup group : serviceGroups.values()) {
				if (group.hasMember(user)) {
					localGroups.add(group);
				}
			}
			return new ArrayList<EMGroup>(localGroups);
		}
	}

	/** Adds a listener; one equal to, or of the same class as, one already added replaces it. */
	public void addGroupChangeListener(GroupChangeListener listener) {
		synchronized (listeners) {
			EMChatManager.addDeduplicated(listeners, listener);
		}
	}

	// ---- used by EMChatManager and EMPeer ----

	/**
	 * Makes a group on the service. If the logged-in user is a member, the group joins the local
	 * list and the group listeners hear onInvitationReceived from the owner, on the main looper.
	 */
	EMGroup createGroup(String groupId, String groupName, String owner, List<String> members) {
		final EMGroup group = new EMGroup(groupId, groupName, owner, members);
		String user = EMChatManager.getInstance().getCurrentUser();
		synchronized (this) {
			serviceGroups.put(groupId, group);
			for (int i = 0; i < localGroups.size(); i++) {
				if (localGroups.get(i).getGroupId().equals(groupId)) {
					localGroups.remove(i);
					break;
				}
			}
			if (!group.hasMember(user)) {
				return group;
			}
			localGroups.add(group);
		}
		final List<GroupChangeListener> copy;
		synchronized (listeners) {
			copy = new ArrayList<GroupChangeListener>(listeners);
		}
		EMChatManager.runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				for (GroupChangeListener listener : copy) {
					listener.onInvitationReceived(group.getGroupId(), group.getGroupName(), group.getOwner(), "");
				}
			}
		});
		return group;
	}

	synchronized EMGroup getServiceGroup(String groupId) {
		return serviceGroups.get(groupId);
	}

	synchronized void clearLocalGroups() {
		localGroups.clear();
	}

	void reset() {
		synchronized (this) {
			serviceGroups.clear();
			localGroups.clear();
		}
		synchronized (listeners) {
			listeners.clear();
		}
	}
}
