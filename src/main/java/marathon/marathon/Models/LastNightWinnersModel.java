/*
 * Value holder for one winner row from the previous night, carrying name, last name, award, row
 * number and remaining diamonds as set by the constructor and read back through getters.
 */
package marathon.marathon.Models;

public class LastNightWinnersModel {
    String name;
    String lastName;
    String userName;
    String record;
    String city;
    int award;
    int numOfRow;
    int remainDiamonds;

    /**
     * Arguments are stored as given, with no null or range checks.
     */
    public LastNightWinnersModel(String name , String lastName  , int award , int numOfRow , int remainDiamonds) {
        this.name = name;
        this.lastName = lastName;
        this.award = award;
        this.numOfRow = numOfRow;
        this.remainDiamonds = remainDiamonds;
    }

    public String getName() {
        return name;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUserName() {
        return userName;
    }

    public String getRecord() {
        return record;
    }

    public String getCity() {
        return city;
    }

    public int getRemainDiamonds() {
        return remainDiamonds;
    }

    public int getNumOfRow() {
        return numOfRow;
    }

    public int getAward() {
        return award;
    }
}
