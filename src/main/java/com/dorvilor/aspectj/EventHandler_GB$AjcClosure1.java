package com.dorvilor.aspectj;

import android.app.Activity;
import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EventHandler_GB$AjcClosure1 extends AroundClosure {
    public EventHandler_GB$AjcClosure1(Object[] os) {
        super(os);
    }
    
    /**
     * State order matches the array built in the around advice: aspect, activity, overlay view,
     * join point. Returns null because setContentView is void.
     */
    public Object run(Object[] os) {
        Object[] state = this.state;
        EventHandler_GB.setContentViewBody((EventHandler_GB) state[0], (Activity) state[1], (View) state[2], (JoinPoint) state[3]);
        return null;
    }
}
