/*
 * Stand-in for com.easemob.chat.GroupChangeListener of the Easemob chat SDK 2.x (not served on any
 * public registry). Same abstract methods as the real interface, including its spelling
 * "onInvitationAccpted". The in-process chat service calls them on the main looper.
 */
package com.easemob.chat;

public interface GroupChangeListener {

	void onInvitationReceived(String groupId, String groupName, String inviter, String reason);

	void onApplicationReceived(String groupId, String groupName, String applyer, String reason);

	void onApplicationAccept(String groupId, String groupName, String accepter);

	void onApplicationDeclined(String groupId, String groupName, String decliner, String reason);

	void onInvitationAccpted(String groupId, String inviter, String reason);

	void onInvitationDeclined(String groupId, String invitee, String reason);

	void onUserRemoved(String groupId, String groupName);

	void onGroupDestroy(String groupId, String groupName);
}
