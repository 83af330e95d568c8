/*
 * Hands out one shared YCIncidentsDAO, created when the class loads; the DAO keeps no per-call
 * state.
 */
package com.renvalor.ycrash.dao;

public class YCIncidentsDAOFactory {

    private static final YCIncidentsDAO s_dao = new YCIncidentsDAO();

    public static YCIncidentsDAO getYCIncidentsDAO() {
        return s_dao;
    }
}
