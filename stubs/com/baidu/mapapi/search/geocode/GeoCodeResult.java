// Stand-in for the Baidu search SDK: the answer to an address-to-point search, which the stand-in
// GeoCoder does not offer (only reverse geocoding is used).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
