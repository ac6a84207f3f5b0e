/*
 * Holds one server reply as status, error text and parsed JSON. Its accessors never throw: a
 * missing key, a wrong type or null jsonData gives "", 0 or false instead.
 */
package com.zallerex.ecreditbelize;

import org.json.JSONObject;

public class TanaHTTPRequest {

   public int status;
   public String errormessage;
   public JSONObject jsonData;

   public TanaHTTPRequest(int newstatus, String newerrormessage, JSONObject newjsonData){
      status=newstatus;
      errormessage=newerrormessage;
      jsonData=newjsonData;
   }

   /**
    * Leaves status at 0 and errormessage null. Text that is not JSON leaves jsonData null, and
    * every accessor then returns its default.
    */
   public TanaHTTPRequest(String data){
      try {
         jsonData = new JSONObject(data);
      }catch (Exception e) {
      }
   }

   public String parseJsonString(String key){
      try{
         return jsonData.getString(key);
      }catch(Exception e){
         return "";
      }
   }

   public int parseJsonInt(String key){
      try{
         return jsonData.getInt(key);
      }catch(Exception e){
         return 0;
      }
   }

   public double parseJsonDouble(String key){
      try{
         return jsonData.getDouble(key);
      }catch(Exception e){
         return 0;
      }
   }



      /**
       * A null jsonData or a failed put is ignored, and the data stays unchanged.
       */
      public void updateJsonData(String key, String data){
      try{
         jsonData.put(key, data);
      }catch(Exception e){
         return;
      }
   }

   public void updateJsonData(String key, int data){
      try{
         jsonData.put(key, data);
      }catch(Exception e){
         return;
      }
   }

   /**
    * False for a missing key, a JSON null or an empty string. Any other value, numbers included,
    * gives true.
    */
   public boolean validJsonValue(String key){
      try{
         if(jsonData.isNull(key) || jsonData.getString(key).isEmpty()) {
            return false;
         }
         return true;
      }catch(Exception e){
         return false;
      }
   }


}
