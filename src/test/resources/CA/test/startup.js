function greet(name) {
	return "Hello " + name;
}
function errorCallback(message, location, code) {
	global.lastError = message;
	global.lastErrorCode = code;
}
