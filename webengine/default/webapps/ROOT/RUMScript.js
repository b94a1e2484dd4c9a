/*
 * RUM script: rum/script serves it after "var APMRUM = {config of the key, collectorURL};".
 * Keeps a session id for $SESSIONTIMEOUT ms, posts a page beacon on load to rum/data
 * and one to rum/trace for each script error.
 */
(function () {
	var script = document.currentScript;
	var appKey = script ? new URL(script.src).searchParams.get("appKey") : "";

	function getSessionId() {
		var now = Date.now();
		var session = null;
		try {
			session = JSON.parse(localStorage.getItem("APMRUM_SESSION"));
		} catch (e) {
		}
		if (!session || session.expires < now) {
			session = { id: now.toString(36) + Math.random().toString(36).slice(2) };
		}
		session.expires = now + $SESSIONTIMEOUT;
		try {
			localStorage.setItem("APMRUM_SESSION", JSON.stringify(session));
		} catch (e) {
		}
		return session.id;
	}

	function send(path, beacon) {
		beacon.configInfo = { appKey: appKey };
		beacon.sessionInfo = { sessionId: getSessionId(), userAgent: navigator.userAgent };
		// a string goes as text/plain: no CORS preflight
		navigator.sendBeacon(APMRUM.collectorURL + path, JSON.stringify(beacon));
	}

	function sendPageBeacon() {
		var timing = performance.getEntriesByType("navigation")[0];
		send("/rum/data", {
			pageInfo: {
				url: location.href,
				title: document.title,
				referrer: document.referrer,
				loadTime: timing ? Math.round(timing.loadEventStart || timing.domContentLoadedEventEnd) : -1
			}
		});
	}

	window.addEventListener("error", function (e) {
		send("/rum/trace", { traceInfo: { url: location.href, message: e.message, source: e.filename, line: e.lineno } });
	});

	if (document.readyState === "complete") {
		sendPageBeacon();
	} else {
		window.addEventListener("load", function () {
			setTimeout(sendPageBeacon, 0);
		});
	}
})();
