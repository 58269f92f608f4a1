-- Every furniture state calls this script (key "FurnitureItemState"); each update is passed on to
-- the script named by the state's type in data/presets/furniture_states.json.

function update(state, item, delta)
	ExecuteScript(state.type:getScriptName(), "update", {state, item, delta})
end
