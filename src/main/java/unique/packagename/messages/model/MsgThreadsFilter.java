/*
 * Eight values naming ways to filter message thread lists; no behaviour here.
 */
package unique.packagename.messages.model;

public enum MsgThreadsFilter {
    ALL, FREE, PAY, MESSAGES_ALL, MESSAGES_FREE, MESSAGES_PAY, GROUP_CHAT, RECENT;
}
