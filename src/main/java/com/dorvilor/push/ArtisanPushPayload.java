package com.dorvilor.push;

import com.dorvilor.mapping.JsonMappers;
import com.dorvilor.t.m;
import com.dorvilor.t.n;
import com.dorvilor.t.p;
import com.dorvilor.t.r;
import com.dorvilor.u.k;

import java.util.Map;

@n(b = true)
@p(a = p.a.NON_NULL)
public class ArtisanPushPayload {

    // --------------------------------------------------
    // SERIALIZED FIELDS
    // --------------------------------------------------

    @r(a = "ANA")
    private ArtisanPushOpenAction onOpenAction;

    @r(a = "ANAF")
    private ArtisanPushOpenAction onOpenActionForce;


    // --------------------------------------------------
    // GETTER / SETTERS
    // --------------------------------------------------

    @m
    public final ArtisanPushOpenAction getOpenAction() {
        // ANAF is only a fallback. It is used only when ANA is absent, and when both are present
        // ANA wins.
        boolean force = onOpenAction == null && onOpenActionForce != null;
        return force ? onOpenActionForce : onOpenAction;
    }

    @m
    public final boolean hasPowerHook() {
        // Both checks go through getOpenAction, so they reflect whichever action it picks.
        return getOpenAction() != null && getOpenAction().getPowerHookBlockId() != null;
    }

    @m
    public final boolean hasDeepLink() {
        return getOpenAction() != null && getOpenAction().getDeepLinkURL() != null;
    }

    @m
    public final boolean isActionEmpty() {
        // True when there is no action, or when the action has neither a power hook id nor a deep
        // link URL.
        return (getOpenAction() == null || getOpenAction().isNeitherPowerHookNorDeepLink());
    }



    // --------------------------------------------------
    // INTERNAL CLASSES
    // --------------------------------------------------

    @n(b = true)
    public class ArtisanPushOpenAction {

        /**
         *  # 1 = Auto cancel
         *  # Any other value = Don't auto cancel
         *  # Default behavior = auto cancel
         */
        @r(a = "D")
        private String autoCancelFlag;

        @r(a = "PH")
        private String powerHookBlockId;

        @r(a = "PHP")
        private Map<String, String> powerHookBlockParameters;

        /**
         *  Raw deep link URL
         */
        @r(a = "URL")
        private String deepLinkURL;

        public String getPowerHookBlockId() {
            return powerHookBlockId;
        }

        public Map<String, String> getPowerHookBlockParameters() {
            return powerHookBlockParameters;
        }

        public String getDeepLinkURL() {
            return deepLinkURL;
        }

        @m
        public boolean isAutoCancelNotification() {
            // Only null or exactly "1" auto-cancels. Values such as "0", "" or "true" do not.
            return autoCancelFlag == null || "1".equals(autoCancelFlag);
        }

        @m
        public boolean isNeitherPowerHookNorDeepLink() {
            return powerHookBlockId == null && deepLinkURL == null;
        }
    }



    // --------------------------------------------------
    // TO STRING / HELPERS
    // --------------------------------------------------

    @Override
    public String toString() {
        String pushPayloadString = "";
        try {
            // Returns "" instead of throwing when the mapper throws k.
            pushPayloadString = JsonMappers.getToStringMapper().a(this);
        } catch(k e) {}
        return pushPayloadString;
    }

}
