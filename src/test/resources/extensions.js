// Registers one helper from a script global ("_greeting") and one from a field of window ("mark").
window.jsrender.views.helpers({greeting: _greeting, mark: window.mark});
