/*
 * Returns one shared M3ActionsDAO, created once when the class loads.
 */
package com.renvalor.ycrash.dao.m3;

public class M3DataDAOFactory {

    private static final M3ActionsDAO s_m3Actions = new M3ActionsDAO();

    public static M3ActionsDAO getM3ActionsInstance() {
        return s_m3Actions;
    }
}
