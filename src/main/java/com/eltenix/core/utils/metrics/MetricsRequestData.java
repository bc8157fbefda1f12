/*
 * Holds what one metrics request needs: the current and previous user IDs, the network storage,
 * and an ordered list of MetricsStorage batches. Besides the accessors, it merges and reorganises
 * that list in place, so setMetricsStorages must be called before pollMetrics, mergeMetrics or
 * propagateUserIds, or they throw on a null list.
 */
package com.eltenix.core.utils.metrics;

import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkStorage;

import java.util.ArrayList;

public class MetricsRequestData {
    private String userId;
    private String prevUserId;
    private NetworkStorage networkStorage;
    private ArrayList<MetricsStorage> metricsStorages;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPrevUserId() {
        return prevUserId;
    }

    public void setPrevUserId(String prevUserId) {
        this.prevUserId = prevUserId;
    }

    public NetworkStorage getNetworkStorage() {
        return networkStorage;
    }

    public void setNetworkStorage(NetworkStorage networkStorage) {
        this.networkStorage = networkStorage;
    }

    public ArrayList<MetricsStorage> getMetricsStorages() {
        return metricsStorages;
    }

    public void setMetricsStorages(ArrayList<MetricsStorage> metricsStorages) {
        this.metricsStorages = metricsStorages;
    }

    /**
     * Removes and returns the head of the list, or null when it is empty, so repeated calls drain
     * batches in insertion order.
     */
    public MetricsStorage pollMetrics(){
        if (metricsStorages.size() > 0){
            MetricsStorage poll = metricsStorages.get(0);
            metricsStorages.remove(poll);
            return poll;
        }
        return null;
    }

    /**
     * The first batch absorbs people data from every later batch. Batches left with size 0 are
     * gathered in a separate list and removed only after the loop, so indices do not shift during
     * iteration. With one or no batches nothing changes.
     */
    public void mergeMetrics(){
        if (metricsStorages.size() > 1){
            MetricsStorage first = metricsStorages.get(0);
            ArrayList<MetricsStorage> delete = new ArrayList<MetricsStorage>();
            for (int i = 1; i < metricsStorages.size(); i++) {
                MetricsStorage tmp = metricsStorages.get(i);
                first.absorbPeopleData(tmp);
                if (tmp.size() == 0){
                    delete.add(tmp);
                }
            }
            metricsStorages.removeAll(delete);
        }
    }

    /**
     * Copies the user IDs of the last batch onto every earlier one, e.g. with three batches,
     * indices 0 and 1 take index 2's userId and prevUserId. The last batch itself is unchanged.
     */
    public void propagateUserIds(){
        if (metricsStorages.size() > 1){
            MetricsStorage last = metricsStorages.get(metricsStorages.size() - 1);
            for (int i = 0; i < metricsStorages.size() - 1; i++) {
                MetricsStorage earlier = metricsStorages.get(i);
                earlier.setUserId(last.getUserId());
                earlier.setPrevUserId(last.getPrevUserId());
            }
        }
    }
}
