/*
 * Process-wide registry of power hook variables and code blocks, each keyed by id. Each public
 * static method forwards to a private method on a lazily created single instance, and the two maps
 * on that instance hold all the state. Registering an id that is already in use replaces the
 * earlier entry. The setters and executeBlock do nothing for an unknown id. getAllVariables and
 * getAllBlocks hand out the live maps that the upload body serializes.
 */
package com.dorvilor.powerhooks;

import java.util.HashMap;
import java.util.Map;

public class PowerHookManager {

    Map<String, PowerHookVariable> variables = null;
    Map<String, PowerHookBlock> blocks = null;

    private static PowerHookManager INSTANCE;
    public static PowerHookManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PowerHookManager();
        }
        return INSTANCE;
    }

    private PowerHookManager() {
        initialize();
    }

    /**
     * Replaces both maps, so calling it again discards every registration made so far.
     */
    protected void initialize() {
        variables = new HashMap<String, PowerHookVariable>();
        blocks = new HashMap<String, PowerHookBlock>();
    }


    public static void registerVariable(String hookId, String friendlyName, String defaultValue) {
        getInstance()._registerVariable(hookId, friendlyName, defaultValue);
    }

    private void _registerVariable(String hookId, String friendlyName, String defaultValue) {
        // Registering "x" twice keeps only the second entry, and its current value goes back to
        // the new default.
        variables.put(hookId, new PowerHookVariable(friendlyName, defaultValue));
    }

    public static void registerBlock(String blockId, String friendlyName, Map<String, String> defaultData, ArtisanBlock block) {
        getInstance()._registerBlock(blockId, friendlyName, defaultData, block);
    }

    private void _registerBlock(String blockId, String friendlyName, Map<String, String> defaultData, ArtisanBlock block) {
        blocks.put(blockId, new PowerHookBlock(friendlyName, defaultData, block));
    }

    public static void executeBlock(String blockId) {
        // Callers that pass no extras get an empty map, so the block never receives null extraData
        // from this overload.
        executeBlock(blockId, new HashMap<String, Object>());
    }

    public static void executeBlock(String blockId, Map<String, Object> extraData) {
        getInstance()._executeBlock(blockId, extraData);
    }

    private void _executeBlock(String blockId, Map<String, Object> extraData) {

        PowerHookBlock powerHookBlock = blocks.get(blockId);
        if (powerHookBlock == null) return;

        ArtisanBlock artisanBlock = powerHookBlock.getBlock();
        if (artisanBlock != null) {
            // The block gets its current data, which equals its default data until setDataForBlock
            // replaces it.
            artisanBlock.execute(powerHookBlock.getCurrentData(), extraData);
        }

    }

    public static String getVariableValue(String hookId) {
        return getInstance()._getPowerHookVariableValue(hookId);
    }

    private String _getPowerHookVariableValue(String hookId) {
        PowerHookVariable var = variables.get(hookId);
        if (var != null) {
            return var.getCurrentValue();
        } else {
            // Null also comes back for a registered variable whose current value is null, so
            // callers cannot tell the two cases apart.
            return null;
        }
    }

    public static void setValueForVariable(String hookId, String value) {
        getInstance()._setValueForVariable(hookId, value);
    }

    private void _setValueForVariable(String hookId, String value) {
        PowerHookVariable var = variables.get(hookId);
        // An unknown id does not create a variable; the value is dropped.
        if (var != null) {
            var.setCurrentValue(value);
        }
    }

    public static void setDataForBlock(String blockId, Map<String, String> data) {
        getInstance()._setDataForBlock(blockId, data);
    }

    private void _setDataForBlock(String blockId, Map<String, String> data) {
        PowerHookBlock block = blocks.get(blockId);
        if (block != null) {
            // The map is stored as given, with no merge with the default data; passing null makes
            // later executions get null.
            block.setCurrentData(data);
        }
    }

    public static Map<String, PowerHookVariable> getAllVariables() {
        return getInstance()._getAllVariables();
    }

    private Map<String, PowerHookVariable> _getAllVariables() {
        // Returns the live map, so changes made by the caller affect the registry.
        return variables;
    }

    public static Map<String, PowerHookBlock> getAllBlocks() {
        return getInstance()._getAllBlocks();
    }

    private Map<String, PowerHookBlock> _getAllBlocks() {
        return blocks;
    }
}
