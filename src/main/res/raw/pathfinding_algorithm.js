/*
 * Indoor wayfinding: A* over the corridors and level changers of a building, on several levels.
 *
 * new Wayfinding(featureCollection) takes the corridors (path LineStrings and routable features,
 * each with a `level`) and the level changers (elevator, escalator and staircase points with their
 * `levels`). preprocess() reads them; setConfiguration(options, pathFixDistance) builds the graph
 * for the WayfindingOptions given; runAStar(from, to) gives the path from the point feature `from`
 * to the point feature `to` as a list of Point features, or undefined when nothing connects them.
 *
 * Graph: every corridor vertex is a node of its level and every corridor segment an edge weighted
 * by its length in meters. A corridor end that meets no other corridor is joined to the nearest
 * corridor point on its level closer than pathFixDistance, and so is a level changer on each of its
 * levels; a level changer joins its levels with an edge of LEVEL_CHANGE_COST per level. `from` and
 * `to` are joined to the nearest corridor point on their own level.
 *
 * Result points carry `level`, `gscore` (the cost from `from`, the last one's is the route weight),
 * `fixed: true` on `from` and `to` themselves and, where the path changes level, the level
 * changer's `id` (also as the feature id) and `type`.
 *
 * The avoid options drop level changers by type (avoidElevators, avoidEscalators,
 * avoidStaircases) and corridors by a property set to true on the corridor feature
 * (AVOID_CORRIDOR_PROPERTY: barrier, narrow_path, ramp, revolving_door, ticket_gate).
 *
 * Needs the global `turf` (@turf/turf). Written with constructor functions for engines without
 * `class` syntax.
 */

var AVOID_CORRIDOR_PROPERTY = {
    avoidBarriers: 'barrier',
    avoidNarrowPaths: 'narrow_path',
    avoidRamps: 'ramp',
    avoidRevolvingDoors: 'revolving_door',
    avoidTicketGates: 'ticket_gate'
};

var AVOID_LEVEL_CHANGER_TYPE = {
    avoidElevators: 'elevator',
    avoidEscalators: 'escalator',
    avoidStaircases: 'staircase'
};

// Cost in meters of walking for changing one level.
var LEVEL_CHANGE_COST = {
    elevator: 10,
    escalator: 8,
    staircase: 8
};

// Points closer than this (meters) are the same place.
var SAME_PLACE_DISTANCE = 0.01;

var DEFAULT_PATH_FIX_DISTANCE = 1.0;

function Wayfinding(featureCollection) {
    this.featureCollection = featureCollection;
    this.corridors = [];
    this.levelChangers = [];
    this.options = {};
    this.pathFixDistance = DEFAULT_PATH_FIX_DISTANCE;
    this.graph = null;
}

function wayfindingLevels(properties) {
    if (Array.isArray(properties.levels) && properties.levels.length > 0) {
        return properties.levels.map(Number);
    }
    if (properties.level !== undefined && properties.level !== null) {
        return [Number(properties.level)];
    }
    return [0];
}

// The coordinate lines a corridor geometry walks along: a line itself, or the rings of an area.
function wayfindingLines(geometry) {
    switch (geometry ? geometry.type : null) {
        case 'LineString':
            return [geometry.coordinates];
        case 'MultiLineString':
        case 'Polygon':
            return geometry.coordinates;
        case 'MultiPolygon':
            return [].concat.apply([], geometry.coordinates);
        default:
            return [];
    }
}

function wayfindingDistance(a, b) {
    return turf.distance(a, b, {units: 'meters'});
}

Wayfinding.prototype.preprocess = function () {
    var self = this;
    this.corridors = [];
    this.levelChangers = [];
    this.featureCollection.features.forEach(function (feature) {
        var properties = feature.properties || {};
        var type = properties.type;
        if ((type === 'elevator' || type === 'escalator' || type === 'staircase')
            && feature.geometry && feature.geometry.type === 'Point') {
            self.levelChangers.push({
                id: feature.id !== undefined ? feature.id : properties.id,
                type: type,
                coordinates: feature.geometry.coordinates,
                levels: wayfindingLevels(properties)
            });
        } else {
            var level = wayfindingLevels(properties)[0];
            wayfindingLines(feature.geometry).forEach(function (line) {
                self.corridors.push({level: level, coordinates: line, properties: properties});
            });
        }
    });
    this.graph = null;
};

Wayfinding.prototype.setConfiguration = function (options, pathFixDistance) {
    this.options = options;
    this.pathFixDistance = pathFixDistance;
    this.graph = this.buildGraph();
};

Wayfinding.prototype.isAvoided = function (corridor) {
    for (var option in AVOID_CORRIDOR_PROPERTY) {
        if (this.options[option] === true && corridor.properties[AVOID_CORRIDOR_PROPERTY[option]] === true) {
            return true;
        }
    }
    return false;
};

Wayfinding.prototype.isLevelChangerAvoided = function (levelChanger) {
    for (var option in AVOID_LEVEL_CHANGER_TYPE) {
        if (this.options[option] === true && levelChanger.type === AVOID_LEVEL_CHANGER_TYPE[option]) {
            return true;
        }
    }
    return false;
};

Wayfinding.prototype.buildGraph = function () {
    var self = this;
    var graph = new WayfindingGraph();
    var ends = [];

    this.corridors.forEach(function (corridor) {
        if (self.isAvoided(corridor)) {
            return;
        }
        var previous = null;
        corridor.coordinates.forEach(function (coordinates, index) {
            var node = graph.node(coordinates, corridor.level);
            if (previous !== null && previous !== node) {
                graph.addSegment(previous, node);
            }
            if (index === 0 || index === corridor.coordinates.length - 1) {
                ends.push(node);
            }
            previous = node;
        });
    });

    // Corridor ends that meet nothing are joined to a corridor point closer than pathFixDistance.
    ends.forEach(function (node) {
        if (graph.edges[node].length === 1) {
            graph.join(node, self.pathFixDistance);
        }
    });

    this.levelChangers.forEach(function (levelChanger) {
        if (self.isLevelChangerAvoided(levelChanger)) {
            return;
        }
        var nodes = levelChanger.levels.map(function (level) {
            var node = graph.findNode(levelChanger.coordinates, level);
            if (node === undefined) {
                node = graph.node(levelChanger.coordinates, level);
                graph.join(node, self.pathFixDistance);
            } else if (graph.nodes[node].levelChanger) {
                // Another level changer stands here: this one gets its own node, joined to it.
                node = graph.addNode(levelChanger.coordinates, level);
                graph.join(node, self.pathFixDistance);
            }
            graph.nodes[node].levelChanger = levelChanger;
            return node;
        });
        var cost = LEVEL_CHANGE_COST[levelChanger.type];
        for (var i = 0; i < nodes.length; i++) {
            for (var j = i + 1; j < nodes.length; j++) {
                graph.addEdge(nodes[i], nodes[j], cost * Math.abs(levelChanger.levels[i] - levelChanger.levels[j]));
            }
        }
    });
    return graph;
};

Wayfinding.prototype.runAStar = function (from, to) {
    if (this.graph === null) {
        this.graph = this.buildGraph();
    }
    var graph = this.graph.copy();
    var start = graph.addEndpoint(from);
    var goal = graph.addEndpoint(to);
    if (start === undefined || goal === undefined) {
        return undefined;
    }

    var goalCoordinates = graph.nodes[goal].coordinates;
    var gscore = {};
    var cameFrom = {};
    var closed = {};
    var open = new WayfindingHeap();
    gscore[start] = 0;
    open.push(start, wayfindingDistance(graph.nodes[start].coordinates, goalCoordinates));

    while (open.size() > 0) {
        var current = open.pop();
        if (closed[current]) {
            continue;
        }
        if (current === goal) {
            return graph.path(current, cameFrom, gscore, start, goal);
        }
        closed[current] = true;
        graph.edges[current].forEach(function (edge) {
            if (closed[edge.to]) {
                return;
            }
            var score = gscore[current] + edge.cost;
            if (gscore[edge.to] === undefined || score < gscore[edge.to]) {
                gscore[edge.to] = score;
                cameFrom[edge.to] = current;
                open.push(edge.to, score + wayfindingDistance(graph.nodes[edge.to].coordinates, goalCoordinates));
            }
        });
    }
    return undefined;
};

/*
 * Nodes (coordinates, level, the level changer on them) and edges in both directions. Corridor
 * nodes are found by level and position; segments are the corridor pieces a point can join.
 */
function WayfindingGraph() {
    this.nodes = [];
    this.edges = [];
    this.keys = {};
    this.segments = [];
}

WayfindingGraph.prototype.key = function (coordinates, level) {
    return level + ':' + Number(coordinates[0]).toFixed(7) + ',' + Number(coordinates[1]).toFixed(7);
};

WayfindingGraph.prototype.findNode = function (coordinates, level) {
    return this.keys[this.key(coordinates, level)];
};

WayfindingGraph.prototype.addNode = function (coordinates, level) {
    this.nodes.push({coordinates: [coordinates[0], coordinates[1]], level: level});
    this.edges.push([]);
    return this.nodes.length - 1;
};

WayfindingGraph.prototype.node = function (coordinates, level) {
    var key = this.key(coordinates, level);
    if (this.keys[key] === undefined) {
        this.keys[key] = this.addNode(coordinates, level);
    }
    return this.keys[key];
};

WayfindingGraph.prototype.addEdge = function (a, b, cost) {
    this.edges[a].push({to: b, cost: cost});
    this.edges[b].push({to: a, cost: cost});
};

WayfindingGraph.prototype.addSegment = function (a, b) {
    this.addEdge(a, b, wayfindingDistance(this.nodes[a].coordinates, this.nodes[b].coordinates));
    this.segments.push({a: a, b: b});
};

// The nearest point to `coordinates` on the segments of `level` that do not touch node `except`.
WayfindingGraph.prototype.nearest = function (coordinates, level, except) {
    var best = null;
    var point = turf.point(coordinates);
    for (var i = 0; i < this.segments.length; i++) {
        var segment = this.segments[i];
        if (this.nodes[segment.a].level !== level || segment.a === except || segment.b === except) {
            continue;
        }
        var line = turf.lineString([this.nodes[segment.a].coordinates, this.nodes[segment.b].coordinates]);
        var nearest = turf.nearestPointOnLine(line, point, {units: 'meters'});
        if (best === null || nearest.properties.dist < best.distance) {
            best = {index: i, coordinates: nearest.geometry.coordinates, distance: nearest.properties.dist};
        }
    }
    return best;
};

// The node at `coordinates` on segment `index`: one of its ends, or a new node splitting it.
WayfindingGraph.prototype.pointOnSegment = function (index, coordinates) {
    var segment = this.segments[index];
    var level = this.nodes[segment.a].level;
    var ends = [segment.a, segment.b];
    for (var i = 0; i < ends.length; i++) {
        if (wayfindingDistance(this.nodes[ends[i]].coordinates, coordinates) < SAME_PLACE_DISTANCE) {
            return ends[i];
        }
    }
    var node = this.node(coordinates, level);
    this.segments.splice(index, 1, {a: segment.a, b: node}, {a: node, b: segment.b});
    this.addEdge(segment.a, node, wayfindingDistance(this.nodes[segment.a].coordinates, coordinates));
    this.addEdge(node, segment.b, wayfindingDistance(coordinates, this.nodes[segment.b].coordinates));
    return node;
};

// Joins `node` to the nearest corridor point of its level within maxDistance meters.
WayfindingGraph.prototype.join = function (node, maxDistance) {
    var nearest = this.nearest(this.nodes[node].coordinates, this.nodes[node].level, node);
    if (nearest === null || nearest.distance > maxDistance) {
        return false;
    }
    var target = this.pointOnSegment(nearest.index, nearest.coordinates);
    if (target !== node) {
        this.addEdge(node, target, nearest.distance);
    }
    return true;
};

WayfindingGraph.prototype.copy = function () {
    var graph = new WayfindingGraph();
    graph.nodes = this.nodes.slice();
    graph.edges = this.edges.map(function (edges) {
        return edges.slice();
    });
    for (var key in this.keys) {
        graph.keys[key] = this.keys[key];
    }
    graph.segments = this.segments.slice();
    return graph;
};

/*
 * The node of the point feature `feature`, joined to the nearest corridor point of its level.
 * Standing on a corridor point (not a level changer), it is that point. Undefined when the level
 * has no corridor.
 */
WayfindingGraph.prototype.addEndpoint = function (feature) {
    var coordinates = feature.geometry.coordinates;
    var level = wayfindingLevels(feature.properties || {})[0];
    var nearest = this.nearest(coordinates, level, -1);
    if (nearest === null) {
        return undefined;
    }
    var target = this.pointOnSegment(nearest.index, nearest.coordinates);
    if (nearest.distance < SAME_PLACE_DISTANCE && !this.nodes[target].levelChanger) {
        return target;
    }
    var node = this.addNode(coordinates, level);
    this.addEdge(node, target, nearest.distance);
    return node;
};

WayfindingGraph.prototype.path = function (end, cameFrom, gscore, start, goal) {
    var nodes = [end];
    while (nodes[0] !== start) {
        nodes.unshift(cameFrom[nodes[0]]);
    }
    var self = this;
    return nodes.map(function (index, position) {
        var node = self.nodes[index];
        var properties = {level: node.level, gscore: gscore[index]};
        var feature = {type: 'Feature', geometry: {type: 'Point', coordinates: node.coordinates}, properties: properties};
        if (index === start || index === goal) {
            properties.fixed = true;
        }
        var previous = position > 0 ? self.nodes[nodes[position - 1]] : null;
        var next = position < nodes.length - 1 ? self.nodes[nodes[position + 1]] : null;
        var changesLevel = (previous !== null && previous.level !== node.level) || (next !== null && next.level !== node.level);
        if (node.levelChanger && changesLevel) {
            feature.id = node.levelChanger.id;
            properties.id = node.levelChanger.id;
            properties.type = node.levelChanger.type;
        }
        return feature;
    });
};

// A binary min-heap of node indexes by priority.
function WayfindingHeap() {
    this.items = [];
}

WayfindingHeap.prototype.size = function () {
    return this.items.length;
};

WayfindingHeap.prototype.push = function (node, priority) {
    var items = this.items;
    items.push({node: node, priority: priority});
    var i = items.length - 1;
    while (i > 0) {
        var parent = (i - 1) >> 1;
        if (items[parent].priority <= items[i].priority) {
            break;
        }
        var swap = items[parent];
        items[parent] = items[i];
        items[i] = swap;
        i = parent;
    }
};

WayfindingHeap.prototype.pop = function () {
    var items = this.items;
    var top = items[0];
    var last = items.pop();
    if (items.length > 0) {
        items[0] = last;
        var i = 0;
        while (true) {
            var left = 2 * i + 1;
            var right = left + 1;
            var smallest = i;
            if (left < items.length && items[left].priority < items[smallest].priority) {
                smallest = left;
            }
            if (right < items.length && items[right].priority < items[smallest].priority) {
                smallest = right;
            }
            if (smallest === i) {
                break;
            }
            var swap = items[smallest];
            items[smallest] = items[i];
            items[i] = swap;
            i = smallest;
        }
    }
    return top.node;
};
