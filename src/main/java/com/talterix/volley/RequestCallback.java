/*
 * Base callback whose hooks do nothing until a subclass overrides them: doInBackground returns
 * null, and onPostExecute and onError are empty.
 */
package com.talterix.volley;

import com.android.volley.VolleyError;

public abstract class RequestCallback<ResponseType, ResultType>{

    public ResultType doInBackground(ResponseType data) {
        return null;
    }
    public void onPostExecute(ResultType result) {

    }
    public void onError(VolleyError error){

    }
}
