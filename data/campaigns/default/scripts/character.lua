-- Script of the characters (key "Character").

local OPEN = DispatcherMessageType("OPEN")
local CLOSE = DispatcherMessageType("CLOSE")

-- A door that has opened or closed for this character lets it walk on. Returns true when the
-- message is consumed here; every other message goes on to the character's state machine.
function handleDispatcherMessage(character, msg)
	if msg.message == OPEN or msg.message == CLOSE then
		character.movementBlockedByFurniture = false
		return true
	end
	return false
end

-- Work done at the work chair moves the character's project task on. A task takes
-- ((100 - progress) * 2) / calculateWorkProgress(3, "energy") game hours (the estimate the game
-- shows), and one second of delta is 20 game minutes.
function addWorkProgress(character, delta)
	if character:isAssignedToAny() and not character:getProjectTask():isCompleted() then
		character:getProjectTask():addProgress(character:getStat("energy") * delta / 48)
	end
end
