/*
 * Builds one company's gift card entry from its ID, its name and a JSON array, turning each array
 * element into an AmountItem with a type ID and a description.
 */
package com.zallerex.ecreditbelize;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftCardItem
{
    public Integer companyID;
    public String companyName;
    public ArrayList<AmountItem> amounts = new ArrayList<>();

    // Constructor
    public GiftCardItem(Integer cpyID, String cpyName, JSONArray jAmts)
    {
        // Remember company ID and name
        companyID = cpyID;
        companyName = cpyName;

        // Try to parse JSON data
        for(int i = 0; i < jAmts.length(); i++)
        {
            // Each element has its own try, so an element that is not a JSON object is skipped
            // silently while the rest still load.
            try {
                // Parse object
                JSONObject o = jAmts.getJSONObject(i);
                // Missing keys fall back to optInt/optString defaults rather than throwing.
                AmountItem amount = new AmountItem(o.optInt("giftcardtypeid"),
                                                   o.optString("amountdescription"));
                amounts.add(amount);
            }
            catch(JSONException e)
            {
            }
        }
    }
}
