/*
 * Acts as a single shared entry point that links a Repository's LiveData streams to a Navigation
 * engine and to a MapboxManager built on each loaded map style. Amenities, floors and map features
 * flow to the MapboxManager, while features, campuses and guidance translations flow to
 * Navigation. User locations and levels pass through a RouteSimulationPlayer before Navigation
 * handles them, and search calls are logged to a database after a debounce. The expected call
 * order is getInstance, then onMapReady, with onStart/onStop around active use and onDestroy or
 * logout at the end. Display level and floor-plan visibility are cached here so they can be
 * reapplied whenever the map manager is rebuilt or the instance is restarted.
 */
package io.prinedex.mapbox.library;

import android.content.Context;
import android.location.Location;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import io.prinedex.mapbox.data.database.ProximiioDatabase;
import io.prinedex.mapbox.data.database.SearchLog;
import io.prinedex.mapbox.data.model.Amenity;
import io.prinedex.mapbox.data.model.AmenityCategory;
import io.prinedex.mapbox.data.model.Campus;
import io.prinedex.mapbox.data.model.Feature;
import io.prinedex.mapbox.data.model.Floor;
import io.prinedex.mapbox.data.model.GuidanceTranslation;
import io.prinedex.mapbox.data.repository.Repository;
import io.prinedex.mapbox.navigation.Navigation;
import io.prinedex.mapbox.util.RouteSimulationCallback;
import io.prinedex.mapbox.util.RouteSimulationPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most navigation settings and callbacks required by NavigationInterface are passed unchanged to
 * the Navigation instance.
 */
public final class ProximiioMapbox implements NavigationInterface {
    /**
     * Created on the first getInstance call and cleared by logout, so the next getInstance builds
     * a fresh instance.
     */
    @Nullable
    private static ProximiioMapbox instance;

    /**
     * Delay in milliseconds, because Timer.schedule reads its delay as milliseconds.
     */
    private final static int SEARCH_LOG_DEBOUNCE_TIME = 600;

    private Repository repository;
    private Context context;
    private Navigation navigation;
    /**
     * Cached so the value can be reapplied to any MapboxManager created later, in onStart or after
     * a style load.
     */
    private boolean floorPlanVisibility = true;
    /**
     * Last location returned by navigation.updateUserLocation; it may be null, and a later null
     * input can overwrite it.
     */
    private Location userLocation;
    private int userLevel = 0;
    private int displayLevel = 0;

    /**
     * Null until a style has loaded, and set back to null by onDestroy; every handler checks for
     * null before using it.
     */
    @Nullable private MapboxManager mapboxManager;
    @Nullable private ProximiioMapboxLocationEngine locationEngine;

    /**
     * True between onStart and onStop; updateDisplayLevel only pushes to the map while this is
     * true.
     */
    private boolean resumed = false;

    private RouteSimulationPlayer routeSimulationPlayer = null;

    /**
     * A single background Timer thread runs the debounced search-log inserts; logout cancels it
     * for good.
     */
    private Timer searchTimer = new Timer();
    private TimerTask searchLogTask;

    private StyleObserver styleObserver;
    /**
     * The observers are held as fields so the same instances are the ones registered with the
     * repository's LiveData.
     */
    private Observer<List<Feature>> featureListObserver = this::onFeaturesReady;
    private Observer<List<Campus>> campusListObserver = this::onCampusesReady;
    private Observer<List<com.mapbox.geojson.Feature>> mapboxFeatureListObserver = this::onMapboxFeaturesReady;
    private Observer<List<Amenity>> amenityObserver = this::onAmenitiesReady;
    private Observer<List<Floor>> floorObserver = this::onFloorsReady;
    /**
     * The lambda reads the navigation field only when it runs, so navigation must be assigned
     * before this observer is registered.
     */
    private Observer<GuidanceTranslation> translationObserver = guidanceTranslation -> navigation.onTranslationUpdated(guidanceTranslation);

    @NonNull
    public static ProximiioMapbox getInstance(@NonNull Context context, String authToken) {
        // A cheap check without a lock comes first; createInstance checks again while holding the
        // class lock, so two threads cannot both construct an instance.
        if (instance == null) {
            createInstance(context, authToken);
        } else { // refresh the auth token on an existing instance
            instance.repository.updateAuthToken(authToken);
        }
        // Runs on every call, even when the instance already exists, so data observers stopped by
        // onDestroy start again.
        instance.onCreate();

        return instance;
    }

    private static synchronized void createInstance(@NonNull Context context, String authToken) {
        if (instance == null) {
            instance = new ProximiioMapbox(context, authToken);
        }
    }

    /**
     * routeSimulationPlayer is assigned before Navigation is built, because Navigation's
     * route-start and session-update lambdas forward to it.
     */
    private ProximiioMapbox(@NonNull Context context, String token) {
        this.context = context;

        routeSimulationPlayer = new RouteSimulationPlayer(this);

        navigation = new Navigation(
                context,
                route -> routeSimulationPlayer.onRouteStarted(route),
                (routeSessionState) -> routeSimulationPlayer.onNavigationUpdate(routeSessionState),
                token
        );

        repository = new Repository(context);
        repository.updateAuthToken(token);

        // observeForever ties these observers to no lifecycle owner, and LiveData sends each one
        // its current value at once if one is set; navigation already exists, so onFeaturesReady
        // and the translation observer can safely call it.
        repository.getAmenityList().observeForever(amenityObserver);
        repository.getCampusList().observeForever(campusListObserver);
        repository.getFeatureList().observeForever(featureListObserver);
        repository.getFloorList().observeForever(floorObserver);
        repository.getMapboxFeatureList().observeForever(mapboxFeatureListObserver);
        repository.getTranslation().observeForever(translationObserver);
    }

    /**
     * resumed is set before the manager is updated, because updateDisplayLevel skips the map while
     * paused; the cached level chosen in that time is applied here.
     */
    public void onStart() {
        navigation.onStart();
        resumed = true;

        if (mapboxManager != null) {
            mapboxManager.updateDisplayLevel(displayLevel);
            mapboxManager.setFloorPlanVisibility(floorPlanVisibility);
        }

        repository.startSync();
    }

    public void startSyncNow() {
        repository.startSyncNow();
    }

    /**
     * Configure MapBox SDK for Prinedex.io use. The MapboxMap style is set automatically
     * whenever a style is available.
     */
    public void onMapReady(@NonNull MapboxMap mapboxMap) {
        // Uses a default MapboxLocationComponentActivator built from the stored context.
        onMapReady(mapboxMap, new MapboxLocationComponentActivator(context));
    }

    private void onCreate() {
        repository.startDataObservers();
    }

    /**
     * Each call creates and registers a new StyleObserver, but the field keeps only the latest
     * one, and that is the one onDestroy removes.
     */
    public void onMapReady(@NonNull MapboxMap mapboxMap, MapboxLocationComponentActivator locationComponentActivator) {
        styleObserver = new StyleObserver(mapboxMap, locationComponentActivator);
        repository.getStyle().observeForever(styleObserver);
    }

    private class StyleObserver implements Observer<String> {
        private MapboxMap mapboxMap;
        private MapboxLocationComponentActivator activator;

        public StyleObserver(MapboxMap mapboxMap, MapboxLocationComponentActivator ac) {
            this.mapboxMap = mapboxMap;
            this.activator = ac;
        }

        @Override
        public void onChanged(String style) {
            // No style has been delivered yet, so the map is left unchanged until a non-null style
            // JSON arrives.
            if (style == null) {
                return;
            }

            // The style is parsed from JSON; the callback below runs only after Mapbox has
            // finished loading it.
            mapboxMap.setStyle(new Style.Builder().fromJson(style), new Style.OnStyleLoaded() {
                @Override
                public void onStyleLoaded(@NonNull Style style) {
                    // Each style load replaces the manager and then replays the cached level, the
                    // visibility and the repository's current lists; requireNonNull throws if any
                    // of those lists has no value yet.
                    MapboxManager mapboxManagerNew = new MapboxManager(style);
                    mapboxManager = mapboxManagerNew;
                    mapboxManager.updateDisplayLevel(displayLevel);
                    mapboxManager.setFloorPlanVisibility(floorPlanVisibility);
                    mapboxManager.updateAmenities(Objects.requireNonNull(repository.getAmenityList().getValue()));
                    mapboxManager.updateFeatures(Objects.requireNonNull(repository.getMapboxFeatureList().getValue()));
                    mapboxManager.updateFloors(Objects.requireNonNull(repository.getFloorList().getValue()));

                    // The engine is taken from the activator before the component is activated,
                    // and the last known user location is replayed so the map shows the user at
                    // once.
                    ProximiioMapboxLocationEngine locationEngineNew = activator.getLocationEngine();
                    locationEngine = locationEngineNew;
                    activator.activateLocationComponent(mapboxMap, style);
                    navigation.setMapboxMap(mapboxMap);
                    if (userLocation != null) {
                        locationEngine.newLocation(userLocation);
                    }
                }
            });
        }
    }

    /**
     * Stops navigation and sync but keeps the map state, so onStart can resume from the cached
     * values.
     */
    public void onStop() {
        navigation.onStop();
        repository.stopSync();
        resumed = false;
    }

    /**
     * Drops the map-bound objects; until the next style load, the amenity, feature and floor
     * handlers skip the map.
     */
    public void onDestroy() {
        repository.stopDataObservers();
        repository.getStyle().removeObserver(styleObserver);
        mapboxManager = null;
        navigation.onMapDestroy();
        locationEngine = null;
    }

    /**
     * Order matters: stop and destroy first, then erase data and cancel the timer, which also
     * discards a pending search log. Clearing the singleton last makes the next getInstance
     * construct a new one.
     */
    public void logout() {
        onStop();
        onDestroy();

        repository.eraseData();
        searchTimer.cancel();

        instance = null;
    }

    @NonNull
    public List<Feature> search(@NonNull String query) {
        return search(new DefaultSearchFilter(), query);
    }

    @NonNull
    public List<Feature> search(ProximiioSearchFilter searchFilter, @NonNull String... inputs) {
        List<Feature> result = new ArrayList<>();
        List<Feature> features = Objects.requireNonNull(repository.getFeatureList().getValue());
        for (Feature feature : features) {
            if (searchFilter.filterItem(feature, inputs)) {
                result.add(feature);
            }
        }
        logSearch(searchFilter, inputs, result);
        return result;
    }

    /**
     * Inserts on the calling thread without a debounce, prefixing the tag with "custom:", and
     * throws when no input entries are given.
     */
    private void searchLog(String tag, @NonNull HashMap<String, String> inputs, @NonNull Integer numReturned) {
        if (inputs.size() == 0) throw new IllegalStateException("Provide at least one input!");

        SearchLog searchLog = new SearchLog("custom:" + tag, inputs, numReturned);

        ProximiioDatabase db = ProximiioDatabase.getInstance(context.getApplicationContext());
        db.searchLogDao().insert(searchLog);
        ProximiioDatabase.softClose();
    }

    // Logging is debounced: a search made within the debounce time replaces the pending log,
    // so only the latest input values are stored.
    private synchronized void logSearch(@NonNull ProximiioSearchFilter searchFilter,
                                        @NonNull String[] inputs, List<Feature> features) {
        // Stays true only when every input is null or empty.
        boolean inputValueNotChanged = true;

        // if all provided inputs are null or empty we don't want to log the search
        for (String input : inputs) {
            if (input != null && !input.isEmpty()) {
                inputValueNotChanged = false;
                break;
            }
        }

        // if all inputs are not set, just ignore
        if (inputValueNotChanged) {
            return;
        }

        String[] inputNames = searchFilter.inputNames();
        HashMap<String, String> inputMap = new HashMap<>();

        // Inputs are paired with names by index, up to the shorter array. For example, three
        // inputs and two names store the first two inputs, and a repeated name keeps the later
        // input.
        for (int i = 0; i < Math.min(inputs.length, inputNames.length); i ++) {
            inputMap.put(inputNames[i], inputs[i]);
        }

        // The log is built now, so it records this call's inputs and result count even though the
        // insert happens later.
        final SearchLog log = new SearchLog(searchFilter.getFilterTag(), inputMap, features.size());

        // Debounce example: searches at 0 ms and 400 ms cancel the first task, and only the second
        // is inserted, at about 1000 ms.
        if (searchLogTask != null)
            searchLogTask.cancel();

        // Runs on the Timer's thread, keeping the database insert off the caller's thread.
        searchLogTask = new TimerTask() {
            @Override
            public void run() {
                Log.d("SearchLog", "inserting log");
                ProximiioDatabase db = ProximiioDatabase.getInstance(context.getApplicationContext());
                db.searchLogDao().insert(log);
                ProximiioDatabase.softClose();
            }
        };

        try {
            // Timer.schedule throws IllegalStateException once the timer has been cancelled, as
            // logout does; the error is only logged.
            searchTimer.schedule(searchLogTask, SEARCH_LOG_DEBOUNCE_TIME);
        } catch (IllegalStateException e) {
            Log.e("ProximiioMapbox", "" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void onError(Throwable e) {
        Log.e("ProximiioMapbox", "Error occured!", e);
    }

    /**
     * Updates that arrive before a style loads are not lost, because the style-load callback reads
     * the repository's current lists.
     */
    private void onAmenitiesReady(List<Amenity> amenityList) {
        if (mapboxManager != null) mapboxManager.updateAmenities(amenityList);
    }

    private void onMapboxFeaturesReady(List<com.mapbox.geojson.Feature> featureList) {
        if (mapboxManager != null) mapboxManager.updateFeatures(featureList);
    }

    /**
     * Navigation gets features and campuses whether or not a map exists.
     */
    private void onFeaturesReady(List<Feature> featureList) {
        navigation.updateFeatureList(featureList);
    }

    private void onCampusesReady(List<Campus> campusList) {
        navigation.updateCampusList(campusList);
    }

    private void onFloorsReady(List<Floor> floorList) {
        if (mapboxManager != null) mapboxManager.updateFloors(floorList);
    }

    public void setFloorPlanVisibility(boolean visibility) {
        // Stored first so later managers get the same visibility, then applied to the current
        // manager if there is one.
        this.floorPlanVisibility = visibility;

        if (mapboxManager != null) mapboxManager.setFloorPlanVisibility(visibility);
    }

    /**
     * These getters return the repository's LiveData objects directly, so callers observe the same
     * streams this class uses.
     */
    public LiveData<List<Amenity>> getAmenities() {
        return repository.getAmenityList();
    }

    public LiveData<List<AmenityCategory>> getAmenityCategories() {
        return repository.getAmenityCategoryList();
    }

    public LiveData<List<Feature>> getFeatures() {
        return repository.getFeatureList();
    }

    public LiveData<String> getStyle() {
        return repository.getStyle();
    }

    public LiveData<SyncStatus> getSyncStatus() {
        return repository.getSyncStatus();
    }

    public Location updateUserLocation(double latitude, double longitude, double accuracy) {
        // Builds a Location with an empty provider name; the accuracy is narrowed to float.
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy((float) accuracy);
        return updateUserLocation(location);
    }

    @Nullable
    @Override
    public Location updateUserLocation(@Nullable Location rawLocation) {
        // The simulation player returns the location to use, and that result goes through
        // navigation, whose output becomes the stored userLocation.
        rawLocation = routeSimulationPlayer.updateUserLocation(rawLocation);

        userLocation = navigation.updateUserLocation(rawLocation);

        // The engine receives navigation's output, but only when the input was non-null; a null
        // input can still change userLocation.
        if (locationEngine != null && rawLocation != null) {
            locationEngine.newLocation(userLocation);
        }

        return userLocation;
    }

    @Nullable
    public Location getUserLocation() {
        return userLocation;
    }

    @Override
    public void updateUserLevel(int userLevelParam) {
        // The level passes through the simulation player before navigation and storage, in the
        // same way as locations.
        userLevel = routeSimulationPlayer.updateUserLevel(userLevelParam);
        navigation.updateUserLevel(userLevel);
    }

    public int getUserLevel() {
        return userLevel;
    }

    public void updateDisplayLevel(int displayLevelParam) {
        displayLevel = routeSimulationPlayer.updateDisplayLevel(displayLevelParam);
        // While paused, the value is only cached; onStart or the next style load applies it.
        if (resumed && mapboxManager != null) mapboxManager.updateDisplayLevel(displayLevel);
    }

    public int getDisplayLevel() { return displayLevel; }

    @Override
    public void setStepImmediateThreshold(double distance) {
        navigation.setStepImmediateThreshold(distance);
    }

    @Override
    public void setStepPreparationThreshold(double distance) {
        navigation.setStepPreparationThreshold(distance);
    }

    @Override
    public void setRouteFinishThreshold(double distance) {
        navigation.setRouteFinishThreshold(distance);
    }

    public void setRerouteEnabled(Boolean enabled) {
        navigation.setRerouteEnabled(enabled);
    }

    public void setRerouteThreshold(double distance) {
        navigation.setRerouteThreshold(distance);
    }

    @Override
    public void setUserLocationToRouteSnappingEnabled(boolean enabled) {
        navigation.setUserLocationToRouteSnappingEnabled(enabled);
    }

    @Override
    public void setUserLocationToRouteSnappingThreshold(double threshold) {
        navigation.setUserLocationToRouteSnappingThreshold(threshold);
    }

    public void setRoutePathFixDistance(Double distance) {
        navigation.setRoutePathFixDistance(distance);
    }

    @Override
    public void setUnitConversion(UnitConversion unitConversion) {
        navigation.setUnitConversion(unitConversion);
    }

    @Override
    public void landmarksCallback(LandmarkCallback callback) {
        navigation.landmarksCallback(callback);
    }

    @Override
    public void hazardCallback(HazardCallback callback) {
        navigation.hazardCallback(callback);
    }

    @Override
    public void segmentCallback(SegmentCallback callback) {
        navigation.segmentCallback(callback);
    }

    @Override
    public void decisionCallback(DecisionCallback callback) {
        navigation.decisionCallback(callback);
    }

    /**
     * Overloads without keys pass a new empty list instead of null.
     */
    public void ttsHazardAlert(boolean enabled) { ttsHazardAlert(enabled, new ArrayList<>()); }

    public void ttsHazardAlert(boolean enabled, List<Integer> keys) {
        navigation.ttsHazardAlert(enabled, keys);
    }

    public void ttsSegmentAlert(boolean enabled, boolean includeEnd) { ttsSegmentAlert(enabled, includeEnd, new ArrayList<>()); }

    public void ttsSegmentAlert(boolean enabled, boolean includeEnd, List<Integer> keys) {
        navigation.ttsSegmentAlert(enabled, includeEnd, keys);
    }

    public void ttsDecisionAlert(boolean enabled) { ttsDecisionAlert(enabled, new ArrayList<>()); }

    public void ttsDecisionAlert(boolean enabled, List<Integer> keys) {
        navigation.ttsDecisionAlert(enabled, keys);
    }

    @Override
    public void ttsLevelChangerMetadataKeys(List<Integer> keys) {
        navigation.ttsLevelChangerMetadataKeys(keys);
    }

    public void ttsLandmarkAlert(boolean enabled) { ttsLandmarkAlert(enabled, new ArrayList<>()); }

    public void ttsLandmarkAlert(boolean enabled, List<Integer> keys) {
        navigation.ttsLandmarkAlert(enabled, keys);
    }

    public void ttsDestinationMetadataKeys(List<Integer> keys) { navigation.ttsDestinationMetadataKeys(keys); }

    public void levelOverrideMap(Map<Integer, Integer> map) { navigation.levelOverrideMap(map); }

    @Override
    public void ttsEnable(TextToSpeech textToSpeech) {
        navigation.ttsEnable(textToSpeech);
    }

    @Override
    public void ttsDisable() {
        navigation.ttsDisable();
    }

    @Override
    public void ttsHeadingCorrectionEnabled(boolean enabled) {
        navigation.ttsHeadingCorrectionEnabled(enabled);
    }

    @Override
    public void ttsHeadingCorrectionThresholds(double thresholdMin, double thresholdMax) {
        navigation.ttsHeadingCorrectionThresholds(thresholdMin, thresholdMax);
    }

    @Override
    public void ttsRepeatLastInstruction() {
        navigation.ttsRepeatLastInstruction();
    }

    @Override
    public void ttsReassuranceInstructionEnabled(boolean enabled) {
        navigation.ttsReassuranceInstructionEnabled(enabled);
    }

    @Override
    public void ttsReassuranceInstructionDistance(double distance) {
        navigation.ttsReassuranceInstructionDistance(distance);
    }

    // Navigation
    public void routeCalculate(@NonNull RouteConfiguration routeConfiguration, RouteCallback callback) {
        // Unlike routeFind, this calls navigation.routeCalculate, and the user's position is still
        // injected as the start when none is set.
        navigation.routeCalculate(injectUserLocationAsStartIfNeeded(routeConfiguration), callback);
    }

    public void routeFind(@NonNull RouteConfiguration routeConfiguration, @NonNull RouteCallback callback) {
        navigate(routeConfiguration, false, false, callback);
    }

    public void routeFindAndPreview(@NonNull RouteConfiguration routeConfiguration, @NonNull RouteCallback callback) {
        navigate(routeConfiguration, true, false, callback);
    }

    public void routeFindAndStart(@NonNull RouteConfiguration routeConfiguration, @NonNull RouteCallback callback) {
        navigate(routeConfiguration, false, true, callback);
    }

    /**
     * routeFind passes neither flag, routeFindAndPreview sets preview, and routeFindAndStart sets
     * start; the last argument is always false here.
     */
    private void navigate(RouteConfiguration routeConfiguration, boolean preview,
                          boolean start, @NonNull RouteCallback callback) {
        navigation.routeFind(
                injectUserLocationAsStartIfNeeded(routeConfiguration),
                preview,
                start,
                callback,
                false
        );
    }

    /**
     * Only a missing start is replaced, and only once a user location exists. For example, a user
     * at longitude 10.5, latitude 59.9 on level 2 becomes Point(10.5, 59.9) with "level" 2, since
     * fromLngLat takes longitude first.
     */
    private RouteConfiguration injectUserLocationAsStartIfNeeded(RouteConfiguration routeConfiguration) {
        if (routeConfiguration.getStart() == null && userLocation != null) {
            com.mapbox.geojson.Feature userLocationFeature = com.mapbox.geojson.Feature.fromGeometry(Point.fromLngLat(userLocation.getLongitude(), userLocation.getLatitude()));
            userLocationFeature.addNumberProperty("level", userLevel);
            return routeConfiguration.getUpdatedConfig(userLocationFeature, 0);
        } else {
            return routeConfiguration;
        }
    }

    public void routeCancel() {
        navigation.routeCancel();
    }

    public boolean routePreview() {
        return navigation.routePreview();
    }

    public boolean routeStart() {
        return navigation.routeStart();
    }

    /**
     * This variant of routeStart has the Route as a parameter.
     *
     * @param route The route to start.
     * @param routeCallback A callback for the route. {@link RouteCallback}
     *
     * @return the result of starting the route in navigation.
     */
    public boolean experimentalRouteStart(Route route, RouteCallback routeCallback) {
        return navigation.routeStart(route, routeCallback);
    }

    // Route Simulation
    public void setRouteSimulationEnabled(boolean enabled, @Nullable RouteSimulationCallback callback) {
        // Enables or disables the player that sits in front of the location and level updates
        // above.
        routeSimulationPlayer.setEnabled(enabled, callback);
    }

    private com.mapbox.geojson.Feature getFeatureById(String featureId) {
        // Linear search that returns the first feature whose id equals featureId, or null.
        // Features without an id never match, and a null featureId throws.
        List<com.mapbox.geojson.Feature> features = Objects.requireNonNull(repository.getMapboxFeatureList().getValue());
        for (com.mapbox.geojson.Feature feature : features) {
            if (featureId.equals(feature.id())) {
                return feature;
            }
        }
        return null;
    }

    private com.mapbox.geojson.Feature getPointFeatureFromLocation(Location location, int level) {
        // A null location gives null; otherwise the point is built longitude-first with a numeric
        // "level" property, as in the start injection above.
        if (location == null) {
            return null;
        }

        com.mapbox.geojson.Feature feature = com.mapbox.geojson.Feature.fromGeometry(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
        feature.addNumberProperty("level", level);
        return feature;
    }
}
