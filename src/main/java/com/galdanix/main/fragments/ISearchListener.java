/*
 * Receives a search query to run.
 */
package com.galdanix.main.fragments;

public interface ISearchListener {

    void doSearch(String query);
}
