/*
 * Immutable holder of an organisation's numeric id, which the constructor sets once and which
 * never changes afterwards.
 */
package com.renvalor.entity;

/**
 * An organisation of the hosted dashboard. A local install has none.
 */
public class Org {

    private final int orgId;

    public Org(int orgId) {
        this.orgId = orgId;
    }

    public int getOrgId() {
        return orgId;
    }
}
