// Runs once before the first page: global functions that every page can use.

// Keeps the last error, which a page can show: message, where it happened and its code.
function errorCallback(message, location, code) {
	global.lastError = message;
	global.lastErrorLocation = location;
	global.lastErrorCode = code;
}
