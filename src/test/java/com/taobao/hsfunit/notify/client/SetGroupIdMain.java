package com.taobao.hsfunit.notify.client;

/** Run in a separate JVM by SyncManagerBeanTest: prints the group id that setGroupId(args[0]) makes. */
public class SetGroupIdMain {

    public static void main(String[] args) {
        SyncManagerBean bean = new SyncManagerBean();
        bean.setGroupId(args[0]);
        System.out.println(bean.getGroupId());
    }
}
