function greet(name) {
	return "Hello " + name;
}
function errorCallback(message, location, code) {
	global.lastError = message;
	global.lastErrorCode = code;
}
var syncLog = '';
function cb(type, code, current, total, text, index) {
	syncLog = syncLog + type + ':' + code + ' ';
}
var httpCodes = '';
function onhttp(code, size, total, id) {
	httpCodes = httpCodes + code + ' ';
}
