/*
 * Answers a canvas request for in-code experiments by sending back every registered experiment
 * that is fully defined. execute filters the experiments from ArtisanExperimentManager and wraps
 * the survivors under "experiments". It then builds a callback to the original message, addressed
 * to the canvas socket id from service state, logs it, and sends it through the message manager.
 */
package com.dorvilor.messages.commands;

import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.incodeapi.Experiment;
import com.dorvilor.messages.ArtisanMessage;
import com.dorvilor.messages.BaseExecutor;
import com.dorvilor.messages.OutboundMessageManager;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetInCodeTestsARImpl extends BaseExecutor {

    public GetInCodeTestsARImpl() {
    }

    @Override
    public void execute(ArtisanMessage message) {
        HashMap<String, Experiment> experiments = ArtisanExperimentManager.getAllExperiments();
        List<Experiment> finalExperiments = new ArrayList<>();
        for (Experiment experiment : experiments.values()) {
            // An experiment is skipped if its name, description, default variant or variant list
            // is null; an empty variant list still passes.
            if (experiment.getExperimentName() != null && experiment.getDescription() != null
                    && experiment.getDefaultVariant() != null && experiment.getVariants() != null) {
                finalExperiments.add(experiment);
            }
        }

        HashMap<String, Object> callBackExperimentsHash = new HashMap<String, Object>();
        callBackExperimentsHash.put("experiments",finalExperiments);
        String canvasSocketId = getService().getState().getCanvasSocketId();
        String outboundMessage = OutboundMessageManager.buildCallbackMessage(message, callBackExperimentsHash, canvasSocketId);
        ArtisanDebug.i("", "Callback Message: " + outboundMessage);
        getService().getMessageManager().sendMessage(outboundMessage);
    }
}
