package com.obtetia.fingerprintlockscreen.moreapps;

/**
 * One entry of Apis.apps_list. Nothing reads a member of it yet, so it holds none.
 */
public class MoreHolder {
}
