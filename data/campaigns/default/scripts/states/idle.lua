-- Character state "idle": what staff do when nothing else is asked of them. Each round picks one
-- activity and runs it as a behaviour tree: walk to the spot ("walk_to_target"), then use it
-- ("use_target"). A need (toilet, food, water, coffee) that has come due is served first when the
-- furniture for it exists and can be reached; otherwise an issue resolver walks to furniture with
-- an unresolved issue and resolves it, and an employee walks to its work chair and works there.
-- When neither is possible it waits a moment.
-- The round is kept in the character's variables: "activity" (toilet, food, water, coffee,
-- resolve, work or wait), the spot "target_x", "target_y", "target_z", "target_direction" and,
-- for the toilet, "toilet_x", "toilet_y". Needs grow in "need_toilet", "need_food", "need_water",
-- "need_coffee" and come due at 1.

local TREE = [[
root
  rootTask
    sequence
      action scriptName:"walk_to_target"
      action scriptName:"use_target"
]]

-- Needs in the order they are served, with the game minutes it takes each to come due.
local NEEDS = {
	{name = "toilet", minutes = 300},
	{name = "food", minutes = 480},
	{name = "water", minutes = 180},
	{name = "coffee", minutes = 240},
}

-- One second of delta is 20 game minutes.
local MINUTES_PER_SECOND = 20

local function getNeedLocations(character, need)
	local furniture = character:getMap():getFurniture()
	if need == "toilet" then
		return furniture:getToiletLocations(character)
	elseif need == "food" then
		return furniture:getFoodLocations()
	elseif need == "water" then
		local locations = furniture:getWaterLocations()
		if locations.size == 0 then
			locations = furniture:getTapWaterLocations()
		end
		return locations
	end
	return furniture:getCoffeeLocations()
end

local function setTarget(character, path, direction)
	local node = path:get(path:getCount() - 1)
	character:setPath(path, direction)
	character:setInt("target_x", node.x)
	character:setInt("target_y", node.y)
	character:setInt("target_z", node.z)
	character:setInt("target_direction", direction)
end

-- Sets the path to the nearest reachable position, facing the way that position says.
local function setNearestTarget(character, positions)
	if positions.size == 0 then
		return false
	end
	local path = character:findShortestPath(positions)
	if path == nil then
		return false
	end
	local node = path:get(path:getCount() - 1)
	for i = 0, positions.size - 1 do
		local position = positions:get(i)
		if position:getX() == node.x and position:getY() == node.y and position.storyNum == node.z then
			setTarget(character, path, position.direction)
			return true
		end
	end
	setTarget(character, path, -1)
	return true
end

-- The toilet is the tile ahead of the spot in front of it.
local function reserveToilet(character)
	local x = character:getInt("target_x")
	local y = character:getInt("target_y")
	local direction = character:getInt("target_direction")
	if direction == 0 then x = x + 1 elseif direction == 1 then y = y - 1 elseif direction == 2 then x = x - 1 else y = y + 1 end
	local toilet = character:getMap():getFurniture():getAtLocation(x, y, character:getInt("target_z"), "bathroom", "toilet")
	if toilet == nil then
		return false
	end
	toilet:addUser("toilet", character)
	character:setInt("toilet_x", x)
	character:setInt("toilet_y", y)
	return true
end

local function releaseToilet(character)
	if character:getString("activity") == "toilet" then
		local toilet = character:getMap():getFurniture():getAtLocation(character:getInt("toilet_x"), character:getInt("toilet_y"), character:getInt("target_z"), "bathroom", "toilet")
		if toilet ~= nil then
			toilet:removeUser("toilet", character)
		end
		character:setString("activity", "wait")
	end
end

local function chooseActivity(character)
	-- Waiting happens on the tile the character stands on, or is stepping onto.
	character:clearPath()
	character:setString("activity", "wait")
	if character.moving then
		character:setInt("target_x", math.floor(character.targetX))
		character:setInt("target_y", math.floor(character.targetY))
		character:setInt("target_z", math.floor(character.targetStory))
	else
		character:setInt("target_x", math.floor(character.x))
		character:setInt("target_y", math.floor(character.y))
		character:setInt("target_z", math.floor(character.storyNum))
	end
	if character:getBoolean("idle_failed") then
		character:setBoolean("idle_failed", false)
		return
	end

	for _, need in ipairs(NEEDS) do
		if character:getFloat("need_" .. need.name) >= 1 and setNearestTarget(character, getNeedLocations(character, need.name)) then
			if need.name ~= "toilet" or reserveToilet(character) then
				character:setString("activity", need.name)
				return
			end
		end
	end

	if not character:isEmployed() then
		return
	end
	-- An issue resolver first goes to furniture that carries an unresolved issue, such as paperwork
	-- the staff have left, on its story.
	if character:jobIs("issue_resolver") then
		local map = character:getMap()
		local items = map:getFurniture():getFurnitureWithActiveIssues(0, 0, map:getWidth() - 1, map:getHeight() - 1, math.floor(character.storyNum))
		if setNearestTarget(character, map:getFurniture():getWalkableLocationsAroundFurniture(items)) then
			character:setString("activity", "resolve")
			return
		end
	end
	if not character:hasWorkChair() then
		character:findFreeWorkChair()
	end
	if character:hasWorkChair() then
		local chair = character:getWorkChair()
		local path = character:findPathTo(chair.x, chair.y, chair.storyNum)
		if path ~= nil then
			setTarget(character, path, chair.direction)
			character:setString("activity", "work")
		end
	end
end

function calculatePriority(state)
	state:setPriority(10)
end

-- A new round is planned at the next update, once the character is fully set up.
function enterState(state, character)
	state.behaviorTree = nil
end

function exitState(state, character)
	releaseToilet(character)
end

function update(state, character, delta)
	character:addWorkProgress(delta)
	local minutes = delta * MINUTES_PER_SECOND
	for _, need in ipairs(NEEDS) do
		local key = "need_" .. need.name
		character:setFloat(key, character:getFloat(key) + minutes / need.minutes)
	end
	if state.behaviorTree == nil then
		chooseActivity(character)
		state:setBehaviorTree(TREE)
	end
	state:behaviorTreeStep()
end

-- After a failed round (no way through, the spot was lost) the character first waits a moment.
function stateFailed(state, character)
	character:clearPath()
	character:setAnimation(0)
	character:setBoolean("idle_failed", true)
end
