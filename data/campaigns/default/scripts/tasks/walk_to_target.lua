-- Behaviour tree leaf "walk_to_target": walks the character's path step by step and succeeds on
-- the spot the idle state chose ("target_x", "target_y", "target_z"). Fails when the path is lost
-- (a door timed out) or the walk takes too long (a door that does not let the character through).

local MAX_SECONDS = 30

function run(task, state, character, delta)
	if task.runTime > MAX_SECONDS then
		task:taskFail()
	elseif character.moving then
		task:taskRunning()
	elseif character:hasNextPathStep() then
		character:moveToNextPathStep()
		task:taskRunning()
	elseif math.floor(character.x) == character:getInt("target_x")
			and math.floor(character.y) == character:getInt("target_y")
			and math.floor(character.storyNum) == character:getInt("target_z") then
		task:taskSuccess()
	else
		task:taskFail()
	end
end
