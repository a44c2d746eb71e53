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
var smsCodes = '';
function onsms(code, size, total, id) {
	smsCodes = smsCodes + code + ' ';
}
var picked = 'none';
function onpick(value) {
	picked = value;
}
var installLog = '';
function oninstall(name, status, percent) {
	installLog = installLog + status + ' ';
}
var mediaCodes = '';
function onmedia(code, message, time, duration) {
	mediaCodes = mediaCodes + code + ' ';
}
var battery = -1;
function onbattery(level) {
	battery = level;
}
