/*
 * Passed to StoreMan.computeStorageDir to choose which storage tree a folder path falls under.
 */
package com.renvalor.ycrash.entity;

/**
 * RCA incidents are kept under the storage's yc folder, M3 data under its m3 folder.
 */
public enum Workflow {
    RCA,
    M3
}
