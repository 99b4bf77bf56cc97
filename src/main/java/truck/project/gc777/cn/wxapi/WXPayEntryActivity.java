/*
 * Subclass of EntryActivity with no members, inheriting all its behaviour.
 */
package truck.project.gc777.cn.wxapi;

public class WXPayEntryActivity extends EntryActivity {}
