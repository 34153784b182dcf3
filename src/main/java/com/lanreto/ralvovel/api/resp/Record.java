/*
 * Groups four text values about one recording in public fields that the constructor sets.
 */
package com.lanreto.ralvovel.api.resp;

public class Record {
  public String time;
  public String duration;
  public String rounds;
  public String videoUrl;
  public Record(String time, String duration, String rounds, String videoUrl){
    this.time=time;
    this.duration=duration;
    this.rounds=rounds;
    this.videoUrl=videoUrl;
  }
}
