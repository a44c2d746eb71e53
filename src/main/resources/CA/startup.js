// Runs once before the first page: global functions that every page can use.
function errorCallback(message, location, code) {
	global.lastError = message;
}
