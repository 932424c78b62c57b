window.gameapi = window.gameapi || {};
