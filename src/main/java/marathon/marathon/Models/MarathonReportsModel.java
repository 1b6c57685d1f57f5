/*
 * Holds one marathon report entry: winner count, award amount, day, record text, remaining
 * diamonds and rank. All six values are passed to the constructor and, as the fields are private,
 * can only be read through getters.
 */
package marathon.marathon.Models;

public class MarathonReportsModel {
    private int numOfWinners;
    private int awardAmount;
    private String marathonDay;
    private String record;
    private int remainDiamonds;
    private int rank;

    /**
     * marathonDay and record are kept as plain strings, with no parsing or validation.
     */
    public MarathonReportsModel(int numOfWinners , int awardAmount , String marathonDay , String record , int remainDiamonds , int rank){
        this.numOfWinners = numOfWinners;
        this.awardAmount = awardAmount;
        this.marathonDay = marathonDay;
        this.record = record;
        this.remainDiamonds = remainDiamonds;
        this.rank = rank;
    }

    public int getNumOfWinners() {
        return numOfWinners;
    }

    public int getAwardAmount() {
        return awardAmount;
    }

    public String getMarathonDay() {
        return marathonDay;
    }

    public String getRecord() {
        return record;
    }

    public int getRemainDiamonds() {
        return remainDiamonds;
    }

    public int getRank() {
        return rank;
    }


}
