package com.fenvidex.dataenrichment;

/**
 * Answer of a data-enrichment search. id is the provider index (DataProvider to DataEnrichment) or
 * 0 for the merged answer (DataEnrichment to its caller).
 */
public interface IDataEnrichmentResult {
    // Data was found; result is a JSON object as text.
    void onResult(int id, String result);

    // The request failed; error is a JSON object as text.
    void onError(int id, String error);

    // The request worked but nothing was found.
    void onDontFind(int id);
}
