/*
 * Carries two totals for groups: how many exist and how many are empty. The no-argument
 * constructor leaves both at 0; the other sets them as given, without checking that the empty
 * count stays within the total.
 */
package com.fennoza.server.webservices.rest.model.group;

public class GroupsInfo {
    private int numberOfGroups;
    private int numberOfEmptyGroups;

   public GroupsInfo() {
   }

   public GroupsInfo(int numberOfGroups, int numberOfEmptyGroups) {
      this.numberOfGroups = numberOfGroups;
      this.numberOfEmptyGroups = numberOfEmptyGroups;
   }

    public int getNumberOfEmptyGroups() {
        return numberOfEmptyGroups;
    }

    public void setNumberOfEmptyGroups(int numberOfEmptyGroups) {
        this.numberOfEmptyGroups = numberOfEmptyGroups;
    }

    public int getNumberOfGroups() {
        return numberOfGroups;
    }

    public void setNumberOfGroups(int numberOfGroups) {
        this.numberOfGroups = numberOfGroups;
    }
}
