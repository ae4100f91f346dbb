/*
 * Turns GetUpdates requests into the JSON body the update service expects and parses its answer
 * back into model objects. The RPC layer calls getContentType, encodeRequest and decodeResponse
 * for the single GET_UPDATES operation. Request fields map one-to-one to JSON property names, and
 * the answer's groups of updates stay nested lists in the same order. Any JSONException is
 * rethrown as an IOException, so callers see one error type for encoding and decoding problems.
 */
package com.amazon.dcp.ota;

import com.amazon.dcp.framework.webrpc.RPC;
import com.amazon.devicesoftwaretracking.AuthenticatedDeviceGetUpdatesQueryInput;
import com.amazon.devicesoftwaretracking.AvailableUpdatesContainer;
import com.amazon.devicesoftwaretracking.BaseGetUpdatesQueryInput;
import com.amazon.devicesoftwaretracking.DeliveryRestrictions;
import com.amazon.devicesoftwaretracking.DeviceGetUpdatesQueryInput;
import com.amazon.devicesoftwaretracking.GetUpdateContainer;
import com.amazon.devicesoftwaretracking.Inventory;
import com.amazon.devicesoftwaretracking.SoftwareComponent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The update service's operations as they go over the wire: JSON objects named after the model's properties. */
public enum OTACallMetadata implements RPC.Metadata {
    GET_UPDATES;

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public byte[] encodeRequest(Object request) throws IOException {
        // Only the two concrete request classes carry an inventory. Any other
        // BaseGetUpdatesQueryInput fails at the second cast with a ClassCastException.
        BaseGetUpdatesQueryInput input = (BaseGetUpdatesQueryInput) request;
        List<Inventory> items = request instanceof DeviceGetUpdatesQueryInput
                ? ((DeviceGetUpdatesQueryInput) request).getInventory()
                : ((AuthenticatedDeviceGetUpdatesQueryInput) request).getInventory();
        try {
            JSONObject json = new JSONObject();
            // The build dimensions map is written as a nested JSON object with the same keys and
            // values.
            json.put("buildDimensions", new JSONObject(input.getBuildDimensions()));
            json.put("osFullUpdateRequired", input.isOsFullUpdateRequired());
            // putOpt skips null values, so a missing marketplace or country of residence is left
            // out of the body rather than sent as null.
            json.putOpt("marketplace", input.getMarketplace());
            json.putOpt("countryOfResidence", input.getCountryOfResidence());
            json.put("softwareComponentTypes", new JSONArray(input.getSoftwareComponentTypes()));
            JSONArray inventory = new JSONArray();
            for (Inventory item : items) {
                // Each inventory item becomes an object such as {"softwareComponentId": id,
                // "softwareComponentVersionCode": 42}, in inventory order.
                inventory.put(new JSONObject().put("softwareComponentId", item.getSoftwareComponentId())
                        .put("softwareComponentVersionCode", item.getSoftwareComponentVersionCode()));
            }
            json.put("inventory", inventory);
            // The body is encoded as UTF-8, the same charset decodeResponse reads with.
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException("Cannot encode the update request", e);
        }
    }

    @Override
    public Object decodeResponse(byte[] body) throws IOException {
        try {
            // "availableUpdates" is required and must be an array of arrays. If it is missing, a
            // JSONException is thrown and becomes an IOException. For example, [[a, b], [c]]
            // yields two lists of sizes 2 and 1.
            JSONArray groups = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("availableUpdates");
            List<List<AvailableUpdatesContainer>> available = new ArrayList<List<AvailableUpdatesContainer>>();
            for (int i = 0; i < groups.length(); i++) {
                JSONArray group = groups.getJSONArray(i);
                List<AvailableUpdatesContainer> updates = new ArrayList<AvailableUpdatesContainer>();
                for (int j = 0; j < group.length(); j++) {
                    updates.add(decodeUpdate(group.getJSONObject(j)));
                }
                available.add(updates);
            }
            GetUpdateContainer container = new GetUpdateContainer();
            container.setAvailableUpdates(available);
            return container;
        } catch (JSONException e) {
            throw new IOException("Cannot decode the update answer", e);
        }
    }

    /**
     * Required fields are softwareComponent (with softwareComponentId and softwareComponentType),
     * targetSoftwareComponentVersionCode and url. A missing required field throws. Every other
     * field is optional.
     */
    private static AvailableUpdatesContainer decodeUpdate(JSONObject json) throws JSONException {
        AvailableUpdatesContainer update = new AvailableUpdatesContainer();
        JSONObject component = json.getJSONObject("softwareComponent");
        SoftwareComponent softwareComponent = new SoftwareComponent();
        softwareComponent.setSoftwareComponentId(component.getString("softwareComponentId"));
        softwareComponent.setSoftwareComponentType(component.getString("softwareComponentType"));
        update.setSoftwareComponent(softwareComponent);
        update.setTargetSoftwareComponentVersionCode(json.getLong("targetSoftwareComponentVersionCode"));
        // optString with a null default leaves an absent version name null instead of an empty
        // string.
        update.setTargetSoftwareComponentVersionName(json.optString("targetSoftwareComponentVersionName", null));
        update.setUrl(json.getString("url"));
        JSONObject restrictions = json.optJSONObject("deliveryRestrictions");
        if (restrictions != null) {
            DeliveryRestrictions deliveryRestrictions = new DeliveryRestrictions();
            deliveryRestrictions.setAllowedTransport(restrictions.optString("allowedTransport", null));
            update.setDeliveryRestrictions(deliveryRestrictions);
        }
        update.setDescription(json.optString("description", null));
        // optBoolean returns false when "force" is absent.
        update.setForce(json.optBoolean("force"));
        // installOrder is set only when present, so otherwise the container keeps its own default.
        if (json.has("installOrder")) {
            update.setInstallOrder(json.getInt("installOrder"));
        }
        JSONObject metadata = json.optJSONObject("binaryMetadata");
        if (metadata != null) {
            Map<String, String> binaryMetadata = new HashMap<String, String>();
            // Every metadata entry is copied into a string map under its JSON key.
            for (Iterator<String> keys = metadata.keys(); keys.hasNext(); ) {
                String key = keys.next();
                binaryMetadata.put(key, metadata.getString(key));
            }
            update.setBinaryMetadata(binaryMetadata);
        }
        return update;
    }
}
