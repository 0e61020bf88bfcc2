package com.elvalio.itelmobiledialer.calllog;

/**
 * Conversions between milliseconds, timer text and progress percentages.
 */
public class Utilities {
 
    /**
     * Function to convert milliseconds time to Timer Format
     * [Hours:]Minutes:Seconds
     * */
    public String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";
 
        // Convert total duration into time
           int hours = (int)( milliseconds / (1000*60*60));
           // For example, 4,265,000 ms gives 1 h, 11 min, 5 s, formatted "1:11:05". Under an hour
           // the hour part is left out, so 65,000 ms gives "1:05".
           int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
           int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
           // Add hours if there
           if(hours > 0){
               finalTimerString = hours + ":";
           }
 
           // Prepending 0 to seconds if it is one digit
           if(seconds < 10){
               secondsString = "0" + seconds;
           }else{
               secondsString = "" + seconds;}
 
           finalTimerString = finalTimerString + minutes + ":" + secondsString;
 
        // return timer string
        return finalTimerString;
    }
      
    /**
     * Function to get Progress percentage
     * @param currentDuration current position in milliseconds
     * @param totalDuration total length in milliseconds
     * */
    public int getProgressPercentage(long currentDuration, long totalDuration){
        Double percentage = (double) 0;
         
        // Both values are cut to whole seconds first: 30,500 of 120,000 ms becomes 30/120, giving
        // 25. A total under 1000 ms becomes 0. The division then yields NaN, returned as 0, or
        // infinity, returned as Integer.MAX_VALUE.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);
         
        // calculating percentage
        percentage =(((double)currentSeconds)/totalSeconds)*100;
 
        // return percentage
        return percentage.intValue();
    }
 
    /**
     * Function to change progress to timer
     * @param progress progress in percent
     * @param totalDuration total length in milliseconds
     * returns current duration in milliseconds
     * */
    public int progressToTimer(int progress, int totalDuration) {
        int currentDuration = 0;
        totalDuration = totalDuration / 1000;
        // Works in whole seconds: 25 % of 125,400 ms is 125 s × 0.25 = 31.25, cut to 31, returned
        // as 31,000 ms.
        currentDuration = (int) ((((double)progress) / 100) * totalDuration);
 
        // return current duration in milliseconds
        return currentDuration * 1000;
    }
}
