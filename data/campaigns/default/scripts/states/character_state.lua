-- Every character state calls this script (key "CharacterState"); each call is passed on to the
-- script named by the state's type in data/presets/character_states.json.

function enterState(state, character)
	ExecuteScript(state.type:getScriptName(), "enterState", {state, character})
end

function update(state, character, delta)
	ExecuteScript(state.type:getScriptName(), "update", {state, character, delta})
end

function exitState(state, character)
	ExecuteScript(state.type:getScriptName(), "exitState", {state, character})
end

-- A state whose script sets no priority gets the lowest one.
function calculatePriority(state)
	if not ExecuteScript(state.type:getScriptName(), "calculatePriority", {state}) then
		state:setPriority(0)
	end
end
